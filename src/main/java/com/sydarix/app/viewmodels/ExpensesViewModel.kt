/*
 * Holds the expense screens' state and derives expense lists and a single expense from ids set by
 * the UI. Setting farmId loads that farm's expenses and months, setting filter runs either a
 * filtered farm query or a batch listing, and setting expenseId loads one expense. Each source is
 * mapped to a repository result, and switchMap then follows that result's data LiveData, so
 * observers always track the newest query. Create and update clear isEditing only once the
 * repository's completion callback runs.
 */
package com.sydarix.app.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.sydarix.app.data.models.Expense
import com.sydarix.app.data.models.Filter
import com.sydarix.app.data.models.Status
import com.sydarix.app.data.repository.BatchRepository
import com.sydarix.app.data.repository.ExpensesLiveRepository

@Suppress("UNCHECKED_CAST")
class ExpensesViewModel(
    private val repository: ExpensesLiveRepository,
    private val batchRepository: BatchRepository
) : ViewModel() {

    val error = MutableLiveData<Status>()

    val farmId = MutableLiveData<String>()

    val batchId = MutableLiveData<String>()

    val expenseId = MutableLiveData<String>()

    val status = MutableLiveData<Status>()

    val isLoading = MutableLiveData<Boolean>()

    val isEditing = MutableLiveData<Boolean>()

    val filter = MutableLiveData<Filter>()

    val mode = MutableLiveData<String>()

    private val expensesData = Transformations.map(farmId) {
        repository.listFarmExpenses(it)
    }

    private val expensesFilterData = Transformations.map(filter) {
        // A filter of type "Farm" is passed whole to the repository's filter query; any other type
        // lists the batch expenses for the filter's id.
        if (it.type == "Farm") repository.filter(it) else repository.listBatchExpenses(it.id)
    }

    private val currentExpense = Transformations.map(expenseId) {
        repository.getExpenseById(it ?: "0")
    }

    val expense: LiveData<Expense> = Transformations.switchMap(currentExpense) {
        it.data
    }

    val expenses: LiveData<List<Expense>> = Transformations.switchMap(expensesData) {
        it.data
    }

    val filteredExpenses: LiveData<List<Expense>> = Transformations.switchMap(expensesFilterData) {
        it.data
    }

    val months: LiveData<List<String>> = Transformations.switchMap(farmId) {
        repository.listExpensesMonths(it)
    }

    init {
        isLoading.value = false
        isEditing.value = false
        filter.value = Filter()
        mode.value = "all"
    }

    /**
     * Both values are posted, so they take effect only when the main thread runs the queued
     * updates. The filter keeps its other fields and only takes the new farm id.
     */
    fun setFarmId(farmId: String) {
        this.farmId.postValue(farmId)
        filter.postValue(
            filter.value?.copy(
                id = farmId
            )
        )
    }

    fun setBatchId(batchId: String) {
        this.batchId.postValue(batchId)
    }

    fun setExpenseId(expenseId: String?) {
        this.expenseId.postValue(expenseId)
    }

    /**
     * Sets values directly, so this must run on the main thread; mode records which list is shown,
     * "filter" here and "all" after clearFilter.
     */
    fun applyFilter(f: Filter) {
        filter.value = f
        mode.value = "filter"
    }

    fun clearFilter() {
        filter.value = Filter()
        mode.value = "all"
    }

    fun createExpense(expense: Expense) {
        repository.create(expense) {
            isEditing.postValue(false)
        }
    }

    fun updateExpense(expense: Expense) {
        repository.update(expense) {
            isEditing.postValue(false)
        }
    }

    fun deleteExpense(expense: Expense) {
        repository.deleteExpenses(expense)
    }

    fun stopEditing() {
        isEditing.postValue(false)
    }
}
