/*
 * Implements the expense source as a singleton over a static in-memory map keyed by expense id.
 * Writes update the map immediately, getOne reads it after a three-second Handler delay, and
 * getAll reports empty data for any farm without looking at the map.
 */
package com.sydarix.app.data.remote;

import android.os.Handler;

import com.sydarix.app.data.BaseDataSource;
import com.sydarix.app.data.ExpenseDataSource;
import com.sydarix.app.data.models.Expense;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExpenseRemoteDataSource implements ExpenseDataSource {

    private static ExpenseRemoteDataSource INSTANCE;

    private ExpenseRemoteDataSource() {

    }

    public static ExpenseRemoteDataSource getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ExpenseRemoteDataSource();
        }
        return INSTANCE;
    }

    // Fake data generation
    private static final int SERVICE_LATENCY_IN_MILLIS = 3000;
    private static final Map<String, Expense> EXPENSES_SERVICE_DATA = new LinkedHashMap<>(2);

    @Override
    public void getAll(String farmId, final BaseDataSource.DataLoadCallback<Expense> callback) {
        callback.onEmptyData();
    }

    @Override
    public void saveData(Expense data) {
        // Same put as updateData, so saving an id that is already stored replaces that record.
        EXPENSES_SERVICE_DATA.put(data.getId(), data);
    }

    @Override
    public void updateData(Expense data) {
        EXPENSES_SERVICE_DATA.put(data.getId(), data);
    }

    /**
     * An absent id reaches onDataItemLoaded as null; batchId plays no part in the lookup, and the
     * delayed call runs on the calling thread's Looper.
     */
    @Override
    public void getOne(String id, String batchId,BaseDataSource.DataItemCallback<Expense> callback) {
        // Simulate network by delaying the execution.
        new Handler().postDelayed(() -> callback.onDataItemLoaded(EXPENSES_SERVICE_DATA.get(id)),
        SERVICE_LATENCY_IN_MILLIS);
    }

    @Override
    public void deleteAllData(String farmId) {

        // Clears every expense, whatever farmId is passed.
        EXPENSES_SERVICE_DATA.clear();
    }

    @Override
    public void deleteDataItem(Expense data, String farmId) {
        EXPENSES_SERVICE_DATA.remove(data.getId());
    }

    @Override
    public void refreshData() {

    }

    @Override
    public void observeData(BaseDataSource.DataLoadCallback<Expense> callback, String... params) {

    }

    @Override
    public void notifyDataChanged() {

    }

    @Override
    public void clearCache() {

    }

    /**
     * Never calls the callback, so no total is ever reported.
     */
    @Override
    public void getTotalExpenses(String farmId, ExpenseTotalCallback callback) {

    }
}
