/*
 * Keeps expenses and expense categories in three Firestore collections and hands results to the
 * data-source callbacks. Reads are either one-shot queries whose completion listener calls back
 * once, or snapshot listeners filtered by farm id that send the full current list on each change.
 * Saving and updating both use set on the document id, so each write replaces the whole document.
 * Observing expenses also starts a backfill: the farm's batches are fetched, each batch's expenses
 * are loaded through getAll, and any expense with a null or empty farmId is given the batch's farm
 * id and written back through updateData.
 */
package com.sydarix.app.data.firestore

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.MetadataChanges
import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.ExpenseCategoriesDataSource
import com.sydarix.app.data.ExpenseDataSource
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.Expense
import com.sydarix.app.data.models.ExpenseCategory
import com.sydarix.app.data.preferences.PreferenceUtils

class ExpensesFireStore : ExpenseDataSource, ExpenseCategoriesDataSource {
    /**
     * Expense documents are keyed by Expense.id, and queries filter on their batchId or farmId
     * fields.
     */
    private val db = FirebaseFirestore.getInstance().collection("expenses")
    private val categoryDb = FirebaseFirestore.getInstance().collection("expense_categories")
    private val batchDb = FirebaseFirestore.getInstance().collection("batches")
    override fun getAll(batchId: String, callback: BaseDataSource.DataLoadCallback<Expense>) {
        db.whereEqualTo("batchId", batchId).get()
            .addOnCompleteListener(OnCompleteListener {task->
                if (task.isSuccessful){
                    val data = arrayListOf<Expense>()
                    task.result!!.forEach { document ->
                        data.add(document.toObject(Expense::class.java))
                    }
                    // A successful query with zero matches goes to onEmptyData, and a failed query
                    // goes to onError.
                    if (data.size > 0){
                        callback.onDataLoaded(data)
                    }else{
                        callback.onEmptyData()
                    }
                }else{
                    //No Expenses
                    callback.onError("No Expenses were found")

                }
            })
    }

    override fun getOne(
        id: String,
        batchId: String,
        callback: BaseDataSource.DataItemCallback<Expense>
    ) {
        // The lookup uses only the document id, and batchId plays no part in it.
        db.document(id).get().addOnCompleteListener {
            if (it.isSuccessful) {
                // A document that does not exist gives null here, so a missing id ends at the same
                // onError as a failed read.
                val ex = it.result?.toObject(Expense::class.java)
                if (ex != null) {
                    callback.onDataItemLoaded(ex)
                } else {
                    callback.onError("Expense not found")
                }
            } else {
                callback.onError("Expense not found")
            }
        }
    }

    override fun getTotalExpenses(batchId: String, callback: ExpenseDataSource.ExpenseTotalCallback) {
    }

    override fun observeData(
        callback: ExpenseCategoriesDataSource.CategoriesLoadCallback,
        vararg referenceIds: String
    ) {
        // The farm id is taken from the first reference id. Each snapshot delivers the complete
        // category list, and this list may be empty.
        categoryDb.whereEqualTo("farmId", referenceIds[0]).addSnapshotListener { count, e ->
            val data = arrayListOf<ExpenseCategory>()
            if (count!=null){
                count.forEach { document ->
                    data.add(document.toObject(ExpenseCategory::class.java))
                }
                callback.onCategoriesLoaded(data)
            }
        }
    }

    override fun saveData(data: Expense) {
        // set creates the document at data.id or replaces the whole of it, and updateData does the
        // same.
        db.document(data.id).set(data)
    }

    override fun updateData(data: Expense) {
        db.document(data.id).set(data)
    }

    override fun deleteAllData(batchId: String) {
    }

    override fun deleteDataItem(item: Expense, batchId: String) {
        db.document(item.id).delete()
    }

    override fun observeData(
        callback: BaseDataSource.DataLoadCallback<Expense>,
        vararg referenceIds: String
    ) {
        // MetadataChanges.INCLUDE makes the listener fire again when only metadata changes, such
        // as when the server confirms a local write.
        db.whereEqualTo("farmId",referenceIds[0]).addSnapshotListener(MetadataChanges.INCLUDE) { t, u ->
            if (t!=null){
                // Snapshots that still hold unconfirmed local writes are skipped. The list is
                // delivered once the confirming metadata event arrives.
                if (!t.metadata.hasPendingWrites()){
                    val data = arrayListOf<Expense>()
                    t.forEach { document ->
                        data.add(document.toObject(Expense::class.java))
                    }
                    callback.onDataLoaded(data)
                }
            }
        }
        // The backfill runs each time observation starts, and the expenses it rewrites come back
        // through the listener above.
        migrateExpenses(referenceIds[0])

    }



    override fun refreshData(){

    }

    override fun notifyDataChanged(){

    }

    override fun getAllCategories(callback: ExpenseCategoriesDataSource.CategoriesLoadCallback) {
        // The farm id comes from PreferenceUtils here, while observeData gets it from its
        // reference ids.
        categoryDb.whereEqualTo("farmId", PreferenceUtils.getFarmId())
            .get().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val categories = arrayListOf<ExpenseCategory>()
                    task.result!!.forEach { document ->
                        categories.add(document.toObject(ExpenseCategory::class.java))
                    }
                    callback.onCategoriesLoaded(categories)
                } else {
                    // An empty result still goes to onCategoriesLoaded with an empty list. Only a
                    // failed query reaches this branch.
                    callback.onCategoriesNotAvailable()
                }
            }
    }

    override fun saveCategory(category: ExpenseCategory) {
        categoryDb.document(category.id).set(category)
    }

    override fun updateCategory(category: ExpenseCategory) {
        categoryDb.document(category.id).set(category)
    }

    override fun deleteCategory(id: String) {
        categoryDb.document(id).delete()
    }

    override fun deleteAll(){

    }

    override fun clearCache() {
    }

    // Fills in the farm id on expenses of every batch belonging to the farm
    private fun migrateExpenses(farmId: String) {
        // Only batches whose farmId equals the given id are visited, and a failed query leads to
        // no updates.
        batchDb.whereEqualTo("farmId", farmId).get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    task.result!!.forEach { document ->
                        val batch = document.toObject(Batch::class.java)
                        updateExpenses(batch)
                    }
                }
            }
    }

    private fun updateExpenses(batch: Batch) {
        // Each batch costs one more query. Only a non-empty result leads to any writes.
        getAll(batch.id, object : BaseDataSource.DataLoadCallback<Expense> {
            override fun onDataLoaded(data: List<Expense>) {
                data.forEach { expense ->
                    if (expense.farmId == null || expense.farmId == "") {
                        expense.farmId = batch.farmId
                        updateData(expense)
                    }
                }
            }

            override fun onEmptyData() {

            }

            override fun onError(message: String) {

            }
        })

    }

}
