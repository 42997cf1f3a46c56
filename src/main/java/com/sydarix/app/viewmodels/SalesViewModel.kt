/*
 * Exposes a farm's sales, a filtered sale list and one selected sale as LiveData, and forwards
 * create, update and delete calls to SalesLiveRepository. Each of farmId, filter and saleId is
 * mapped to a repository result, and switchMap then follows that result's data. So setting one of
 * these swaps the list or sale being observed. Repository callbacks clear isEditing after a write.
 */
package com.sydarix.app.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.sydarix.app.data.models.Filter
import com.sydarix.app.data.models.Sale
import com.sydarix.app.data.models.Status
import com.sydarix.app.data.repository.SalesLiveRepository

class SalesViewModel(private val repository: SalesLiveRepository) : ViewModel() {
    val error = MutableLiveData<Status>()
    val farmId = MutableLiveData<String>()
    val batchId = MutableLiveData<String>()
    val saleId = MutableLiveData<String>()
    val status = MutableLiveData<Status>()
    val isLoading = MutableLiveData<Boolean>()
    val isEditing = MutableLiveData<Boolean>()
    val filter = MutableLiveData<Filter>()
    val mode = MutableLiveData<String>()

    /**
     * The defaults give filteredSales an empty Filter and mode "all" before any farm is set.
     */
    init {
        isLoading.value = false
        isEditing.value = false
        filter.value = Filter()
        mode.value = "all"
    }

    private val salesData = Transformations.map(farmId) {
        repository.listFarmSales(it)
    }

    private val salesFilterData = Transformations.map(filter) {
        // A Farm filter goes to filterSales with all its fields; any other type lists the sales of
        // the batch whose id is held in the filter.
        if (it.type == "Farm") repository.filterSales(it) else repository.listBatchSales(it.id)
    }

    private val currentSale = Transformations.map(saleId) {
        // A null sale id is queried as "0".
        repository.getSaleById(it ?: "0")
    }

    val sale = Transformations.switchMap(currentSale) { it.data }
    val sales = Transformations.switchMap(salesData) { it.data }
    val filteredSales = Transformations.switchMap(salesFilterData) { it.data }

    fun setFarmId(farmId: String) {
        this.farmId.postValue(farmId)
        // Keeps the filter tied to the new farm by copying the current filter with only its id
        // replaced.
        this.filter.postValue(this.filter.value?.copy(id = farmId))
    }

    fun setBatchId(batchId: String) {
        this.batchId.postValue(batchId)
    }

    fun setSaleId(saleId: String?) {
        this.saleId.postValue(saleId)
    }

    fun applyFilter(f: Filter) {
        // Uses setValue, so it must be called on the main thread, unlike the postValue setters.
        this.filter.value = f
        this.mode.value = "filter"
    }

    fun clearFilter() {
        this.filter.value = Filter()
        this.mode.value = "all"
    }

    fun createSale(sale: Sale) {
        repository.create(sale) {
            isEditing.postValue(false)
        }
    }

    fun updateSale(sale: Sale) {
        repository.update(sale) {
            isEditing.postValue(false)
        }
    }

    fun deleteSale(sale: Sale) {
        repository.deleteSales(sale)
    }

    fun stopEditing() {
        isEditing.postValue(false)
    }
}
