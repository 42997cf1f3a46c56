/*
 * Keeps expenses in a local store and a remote source, and answers every read from the local
 * store. Each write logs an activity entry and then sends the change to both sides. Listing a
 * farm's expenses, or filtering by "Farm", starts a remote observer for that farm once per
 * instance. Each remote snapshot then replaces that farm's local rows, so the LiveData returned
 * from the local store updates by itself. Every DataResource returned shares the same error and
 * loading LiveData.
 */
package com.sydarix.app.data.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.ExpenseDataSource
import com.sydarix.app.data.local.ExpenseLocalDataSource
import com.sydarix.app.data.models.DataResource
import com.sydarix.app.data.models.Expense
import com.sydarix.app.data.models.Filter
import com.sydarix.app.data.models.Status
import com.sydarix.app.data.utils.Logger

class ExpensesLiveRepository(
    val local: ExpenseLocalDataSource,
    val remote: ExpenseDataSource
) {

    /**
     * Farm ids that listFarmExpenses or a "Farm" filter has started remote observation for, so
     * each farm gets one remote observer on this instance.
     */
    private val observedFarms = mutableSetOf<String>()
    /**
     * These two LiveData objects are handed to every DataResource built below, so all results from
     * this instance share one loading state and one error state.
     */
    private val isLoading = MutableLiveData<Boolean>()
    private val error = MutableLiveData<Status>()


    /**
     * onFinish goes only to the local insert, so it signals that the local write finished, not the
     * remote save.
     */
    fun create(expense: Expense, onFinish: (() -> Unit)? = null) {

        Logger.log(expense.batchId, "added", "${expense.description} to Expenses")

        remote.saveData(expense)
        local.insertExpense(expense, onFinish)
    }

    /**
     * The local LiveData is returned at once. add returns true only for a farmId not seen before,
     * so a repeat call for the same farm reuses the existing remote observer.
     */
    fun listFarmExpenses(farmId: String): DataResource<List<Expense>> {
        val data = local.listFarmExpenses(farmId)
        if (observedFarms.add(farmId)) {
            observeRemote(farmId)
        }
        return DataResource(data, error, isLoading)
    }

    fun filter(filter: Filter): DataResource<List<Expense>> {

        // Only the "Farm" type starts remote observation; any other filter type is answered from
        // whatever the local store already holds.
        when (filter.type) {
            "Farm" -> {
                val farmId = filter.id
                if (observedFarms.add(farmId)) {
                    observeRemote(farmId)
                }
            }
        }

        val data = local.filter(filter)
        return DataResource(data, error, isLoading)
    }


    /**
     * No remote observer is started here, so the months list covers only expenses already mirrored
     * locally.
     */
    fun listExpensesMonths(farmId: String): LiveData<List<String>> {
        return local.listExpensesMonths(farmId)
    }


    fun listBatchExpenses(batchId: String): DataResource<List<Expense>> {
        return DataResource(local.listBatchExpenses(batchId), error, isLoading)
    }

    fun getExpenseById(expenseId: String): DataResource<Expense> {
        val data = local.getExpenseById(expenseId)
        return DataResource(data, error, isLoading)
    }


    fun update(expense: Expense, onFinish: (() -> Unit)? = null) {
        Logger.log(
            expense.batchId,
            "updated", "${expense.description} in Expenses"
        )

        remote.updateData(expense)
        local.updateExpense(expense, onFinish)
    }

    /**
     * As in create and update, the log entry is written before either store is changed.
     */
    fun deleteExpenses(expense: Expense) {
        Logger.log(
            expense.batchId,
            "deleted", "${expense.description} from Expenses"
        )

        remote.deleteDataItem(expense, "")
        local.deleteDataItem(expense, "")
    }

    // Mirrors the farm's remote expenses into the local store whenever they change
    private fun observeRemote(farmId: String) {
        remote.observeData(object : BaseDataSource.DataLoadCallback<Expense> {
            override fun onDataLoaded(data: List<Expense>) {
                // Deleting the farm's rows before inserting makes the local store match the remote
                // snapshot exactly, so expenses removed remotely also vanish locally; inserting
                // alone would keep them.
                local.deleteAllForFarm(farmId)
                local.insertAllExpenses(data)
            }

            override fun onEmptyData() {

            }

            override fun onError(message: String) {

            }
        }, farmId, "0")
    }

    companion object {
        @Volatile
        private var instance: ExpensesLiveRepository? = null

        fun getInstance(
                local: ExpenseLocalDataSource,
                remote: ExpenseDataSource
        ) =
                instance ?: ExpensesLiveRepository(
                        local,
                        remote
                ).also { instance = it }
    }
}
