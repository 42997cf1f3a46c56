/*
 * Contract for expense categories, which, unlike the record sources, are not scoped by batch.
 * Reads and observers report through CategoriesLoadCallback, and writes, deletes and cache
 * clearing return nothing.
 */
package com.sydarix.app.data

import com.sydarix.app.data.models.ExpenseCategory

interface ExpenseCategoriesDataSource {

    interface CategoriesLoadCallback{
        fun onCategoriesLoaded(categories: List<ExpenseCategory>)
        fun onCategoriesNotAvailable()
    }

    fun getAllCategories(callback: CategoriesLoadCallback)

    fun saveCategory(category: ExpenseCategory)

    fun updateCategory(category: ExpenseCategory)

    fun deleteCategory(id: String)

    fun clearCache()

    fun deleteAll()

    fun observeData(
            callback: ExpenseCategoriesDataSource.CategoriesLoadCallback,
            vararg referenceIds: String)
}
