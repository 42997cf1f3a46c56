/*
 * Serves sales from a local store that a remote source keeps filled. Writes go to the remote
 * source first and then to the local one, and reads return local data wrapped with the shared
 * error and isLoading holders. Listing or filtering by farm registers a remote observer once per
 * farmId, and each load it delivers replaces that farm's local sales. Batch and single-sale reads
 * use only local data, and one instance is shared through getInstance.
 */
package com.sydarix.app.data.repository

import androidx.lifecycle.MutableLiveData
import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.SalesDataSource
import com.sydarix.app.data.local.SalesLocalSource
import com.sydarix.app.data.models.DataResource
import com.sydarix.app.data.models.Filter
import com.sydarix.app.data.models.Sale
import com.sydarix.app.data.models.Status
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.utils.Logger
import com.sydarix.app.utils.Currency

class SalesLiveRepository(
    val local: SalesLocalSource,
    val remote: SalesDataSource
) {
    /**
     * Farm ids with a registered remote observer; listFarmSales and filterSales share this set, so
     * a farm opened through either is observed only once.
     */
    private val observedFarms = mutableSetOf<String>()

    private val isLoading = MutableLiveData<Boolean>()
    private val error = MutableLiveData<Status>()

    companion object {
        // creating SalesLiveRepository Singleton instance
        @Volatile
        private var instance: SalesLiveRepository? = null
        fun getInstance(
            local: SalesLocalSource,
            remote: SalesDataSource
        ): SalesLiveRepository {
            if (instance == null)
                // Later calls return this first instance, whatever sources they pass.
                instance = SalesLiveRepository(local, remote)
            return instance!!
        }
    }

    fun create(sale: Sale, onFinish: (() -> Unit)? = null) {
        Logger.log(
            sale.batchId,
            "added",
            sale.item + " for  " + Currency.format(sale.totalAmount) + " to Sales"
        )
        remote.saveData(sale)
        // onFinish goes only to the local insert, so it reports the local write and not the remote
        // save.
        local.insertSale(sale, onFinish)
    }

    fun listFarmSales(farmId: String): DataResource<List<Sale>> {
        // The observer is registered once per farmId for this instance.
        if (observedFarms.add(farmId)) {
            observeRemote(farmId)
        }
        val data = local.listFarmSales(farmId)
        return DataResource(data, error, isLoading)
    }

    fun filterSales(filter: Filter): DataResource<List<Sale>> {
        // Only a filter of type "Farm" starts observing, and it uses filter.id as the farm id;
        // other filter types read local rows only.
        if (filter.type == "Farm" && observedFarms.add(filter.id)) {
            observeRemote(filter.id)
        }
        val data = local.filterSales(filter)
        return DataResource(data, error, isLoading)
    }

    fun listBatchSales(batchId: String): DataResource<List<Sale>> {
        val data = local.listBatchSales(batchId)
        return DataResource(data, error, isLoading)
    }

    fun getSaleById(id: String?): DataResource<Sale> {
        // A null id is looked up as "0".
        val data = local.getSaleById(id ?: "0")
        return DataResource(data, error, isLoading)
    }

    fun update(sale: Sale, onFinish: (() -> Unit)? = null) {
        Logger.log(
            sale.batchId,
            "updated",
            sale.item + " for " + Currency.format(sale.totalAmount) + " in Sales"
        )
        remote.updateData(sale)
        local.updateSale(sale, onFinish)
    }

    fun deleteSales(sale: Sale) {
        Logger.log(
            sale.batchId,
            "deleted",
            sale.item + " of " + PreferenceUtils.currency + " " + Currency.format(sale.totalAmount) + " on " + sale.date + " from Sales"
        )
        remote.deleteDataItem(sale, "")
        local.deleteDataItem(sale, "")
    }


    /**
     * Called to observe on first data fetch and in real-time callbacks
     * then inserts the fetch data into local database
     */
    private fun observeRemote(farmId: String) {
        remote.observeData(object : BaseDataSource.DataLoadCallback<Sale> {
            override fun onDataLoaded(data: List<Sale>) {
                // Deleting the farm's rows before inserting makes the local sales follow each
                // remote snapshot, so a sale removed remotely is gone locally after the next load.
                local.deleteAllForFarm(farmId)
                local.insertAllSales(data)
            }

            // An empty remote result leaves the farm's local rows in place, because only
            // onDataLoaded clears them.
            override fun onEmptyData() {

            }

            override fun onError(message: String) {

            }
        }, farmId)
    }
}
