/*
 * Provides the death data source through a lazily created singleton whose interface methods all do
 * nothing except getAll, which answers the callback with onEmptyData straight away.
 */
package com.sydarix.app.data.remote;

import com.sydarix.app.data.BaseDataSource;
import com.sydarix.app.data.DeathDataSource;
import com.sydarix.app.data.models.Death;

public class DeathRemoteDataSource implements DeathDataSource {

    private static DeathRemoteDataSource INSTANCE;

    private DeathRemoteDataSource() {

    }

    /**
     * The first call creates the single instance and every later call returns that same object.
     */
    public static DeathRemoteDataSource getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DeathRemoteDataSource();
        }
        return INSTANCE;
    }

    private static void addDeath(String batchId, String id, int quantity, String date) {

    }

    @Override
    public void getAll(String batchId, final BaseDataSource.DataLoadCallback<Death> callback) {
        // Runs synchronously on the caller's thread with no delay, for any batchId, so the
        // callback never receives onDataLoaded.
        callback.onEmptyData();
    }

    @Override
    public void saveData(Death data) {

    }

    @Override
    public void updateData(Death data) {

    }

    /**
     * Never invokes the callback, so a caller waiting on this item gets no answer.
     */
    @Override
    public void getOne(String id, String batchId, BaseDataSource.DataItemCallback<Death> callback) {

    }

    @Override
    public void observeData(final BaseDataSource.DataLoadCallback<Death> callback, String... params) {

    }

    @Override
    public void deleteAllData(String batchId) {

    }

    @Override
    public void deleteDataItem(Death data, String batchId) {

    }

    @Override
    public void refreshData() {

    }

    @Override
    public void notifyDataChanged() {

    }

    @Override
    public void clearCache() {

    }

    @Override
    public void getMortalityRate(String batchId, OnMortalityRate mortalityRate) {

    }
}
