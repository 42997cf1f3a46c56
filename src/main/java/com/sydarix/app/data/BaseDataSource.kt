/*
 * Generic contract shared by per-record data sources, keyed by a batch id. List and single-item
 * reads report through callbacks that keep data, absence and errors apart, while writes return
 * nothing.
 */
package com.sydarix.app.data

interface BaseDataSource<T> {

    interface DataLoadCallback<T> {
        fun onDataLoaded(data: List<T>)
        fun onEmptyData()
        fun onError(message: String)
    }

    interface DataItemCallback<T> {
        fun onDataItemLoaded(data: T)
        fun onDataItemNotAvailable()
        fun onError(message: String)
    }

    fun getAll(batchId: String, callback: DataLoadCallback<T>)

    fun getOne(id: String, batchId: String, callback: DataItemCallback<T>)

    fun saveData(data: T)

    fun updateData(data: T)

    fun deleteDataItem(item: T, batchId: String)

    fun deleteAllData(batchId: String)

    fun refreshData()

    fun notifyDataChanged()

    fun clearCache()

    /**
     * Takes any number of reference ids as varargs; which ids are expected is up to each
     * implementation.
     */
    fun observeData(
            callback: DataLoadCallback<T>,
            vararg referenceIds: String)
}
