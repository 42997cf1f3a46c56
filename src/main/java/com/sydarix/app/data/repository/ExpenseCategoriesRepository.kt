/*
 * Keeps expense categories in an in-memory map and coordinates a local and a remote source behind
 * the same ExpenseCategoriesDataSource interface. A read first starts a remote fetch through
 * observeData. It then answers from the map when the map is clean, otherwise from the local
 * source, and falls back to the remote source when the local one has nothing. Writes go to the
 * local source, then the remote one, then the map. Remote results replace all local rows and the
 * map, and getInstance hands out one shared instance.
 */
package com.sydarix.app.data.repository

import com.sydarix.app.data.ExpenseCategoriesDataSource
import com.sydarix.app.data.models.ExpenseCategory

class ExpenseCategoriesRepository private constructor(private val mExpenseCategoriesRemoteDataSource:ExpenseCategoriesDataSource,
                                        private val mExpensesCategoriesLocalDataSource:ExpenseCategoriesDataSource):
    ExpenseCategoriesDataSource {
    /**
     * Keyed by category id, with LinkedHashMap keeping insertion order; null until the first load
     * or write creates it.
     */
    private var mCachedCategories: MutableMap<String, ExpenseCategory>? = null
    private var mCacheIsDirty = false

    override fun getAllCategories(callback: ExpenseCategoriesDataSource.CategoriesLoadCallback) {
        observeData(callback)
        // The caller may be called back twice: once here or from the local source, and again
        // whenever observeData's remote fetch delivers.
        if (mCachedCategories != null && !mCacheIsDirty) {
            callback.onCategoriesLoaded(ArrayList(mCachedCategories!!.values))
        } else {

            mExpensesCategoriesLocalDataSource.getAllCategories(object : ExpenseCategoriesDataSource.CategoriesLoadCallback {
                override fun onCategoriesLoaded(categories: List<ExpenseCategory>) {
                    refreshCache(categories)
                    callback.onCategoriesLoaded(categories)
                }

                override fun onCategoriesNotAvailable() {
                    getCategoriesFromRemoteSource(callback)
                }
            })
        }
    }

    override fun saveCategory(category: ExpenseCategory) {
        mExpensesCategoriesLocalDataSource.saveCategory(category)
        mExpenseCategoriesRemoteDataSource.saveCategory(category)
        if (mCachedCategories == null) {
            mCachedCategories = LinkedHashMap()
            // A map created by a save holds only that one category, so marking it dirty makes the
            // next getAllCategories reload from the local source instead of returning just this
            // entry.
            mCacheIsDirty = true
        }
        // A null id throws here, after both sources have already received the category.
        mCachedCategories!!.put(category.id!!, category)
    }

    override fun updateCategory(category: ExpenseCategory) {
        mExpensesCategoriesLocalDataSource.updateCategory(category)
        mExpenseCategoriesRemoteDataSource.updateCategory(category)
        if (mCachedCategories == null) {
            mCachedCategories = LinkedHashMap()
        }
        mCachedCategories!!.put(category.id!!, category)
    }

    override fun deleteCategory(id: String) {
        mExpensesCategoriesLocalDataSource.deleteCategory(id)
        mExpenseCategoriesRemoteDataSource.deleteCategory(id)
        if (mCachedCategories == null) {
            mCachedCategories = LinkedHashMap()
        }

        mCachedCategories!!.remove(id)
    }

    override fun deleteAll(){
        mExpensesCategoriesLocalDataSource.deleteAll()
        mExpenseCategoriesRemoteDataSource.deleteAll()
        if (mCachedCategories == null) {
            mCachedCategories = LinkedHashMap()
        }
        mCachedCategories!!.clear()
    }


    override fun observeData(callback: ExpenseCategoriesDataSource.CategoriesLoadCallback, vararg referenceIds: String) {

        // Forward remote categories to the caller and mirror them locally
        mExpenseCategoriesRemoteDataSource.getAllCategories(object :ExpenseCategoriesDataSource.CategoriesLoadCallback{
            // Forwards the remote list before mirroring it, so the caller sees remote data even if
            // the local rewrite is slow.
            override fun onCategoriesLoaded(categories: List<ExpenseCategory>) {
                callback.onCategoriesLoaded(categories)
                refreshLocalDataSource(categories)
            }

            // Nothing is passed on here; the caller hears only from the cache or local path in
            // getAllCategories.
            override fun onCategoriesNotAvailable() {

            }
        })

    }


    private fun getCategoriesFromRemoteSource(callback: ExpenseCategoriesDataSource.CategoriesLoadCallback) {
        mExpenseCategoriesRemoteDataSource.getAllCategories(object : ExpenseCategoriesDataSource.CategoriesLoadCallback {
            override fun onCategoriesLoaded(categories: List<ExpenseCategory>) {
                // An empty remote list counts as unavailable, leaving the local source and map
                // untouched.
                if (categories.isNotEmpty()) {
                    refreshLocalDataSource(categories)
                    callback.onCategoriesLoaded(categories)

                } else {
                    callback.onCategoriesNotAvailable()
                }
            }

            override fun onCategoriesNotAvailable() {
                callback.onCategoriesNotAvailable()
            }
        })
    }


    private fun refreshCache(categories: List<ExpenseCategory>) {
        if (mCachedCategories == null) {
            mCachedCategories = LinkedHashMap()
        }

        mCachedCategories!!.clear()
        for (category in categories) {
            // The cache ends up holding exactly the given list.
            mCachedCategories!!.put(category.id!!, category)
        }
        // Clearing the flag lets the next getAllCategories answer straight from the map.
        mCacheIsDirty = false
    }

    private fun refreshLocalDataSource(categories: List<ExpenseCategory>) {
        // Wiping first makes the local source an exact mirror, e.g. local {a, b} and remote {b, c}
        // end as local {b, c}.
        mExpensesCategoriesLocalDataSource.deleteAll()

        for (category in categories) {
            mExpensesCategoriesLocalDataSource.saveCategory(category)
        }
        refreshCache(categories)
    }

    override fun clearCache() {

    }

    companion object {
        private var instance: ExpenseCategoriesRepository? = null

        fun getInstance(expenseCategoriesRemoteDataSource: ExpenseCategoriesDataSource, expenseCategoriesLocalDataSource: ExpenseCategoriesDataSource): ExpenseCategoriesRepository {
            // Only the first call's sources are kept; later arguments are ignored.
            if (instance == null) {
                instance = ExpenseCategoriesRepository(expenseCategoriesRemoteDataSource, expenseCategoriesLocalDataSource)

            }
            return instance as ExpenseCategoriesRepository
        }
    }

}
