/*
 * Implements the eggs data source as a singleton over a static in-memory map of Eggs records keyed
 * by id. Writes go straight into the map, getOne reads it back after a fixed Handler delay, and
 * getAll reports empty data at once without reading the map; batchId arguments are ignored
 * throughout.
 */
package com.sydarix.app.data.remote;

import android.os.Handler;

import com.sydarix.app.data.BaseDataSource;
import com.sydarix.app.data.EggsDataSource;
import com.sydarix.app.data.models.Eggs;

import java.util.LinkedHashMap;
import java.util.Map;

public class EggsRemoteDataSource implements EggsDataSource {

    private static EggsRemoteDataSource INSTANCE;

    private EggsRemoteDataSource() {

    }

    public static EggsRemoteDataSource getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EggsRemoteDataSource();
        }
        return INSTANCE;
    }

    // Fake data generation
    private static final int SERVICE_LATENCY_IN_MILLIS = 3000;
    /**
     * Insertion-ordered and static, so every caller shares it; replacing the value under an
     * existing id keeps that id's original position.
     */
    private static final Map<String, Eggs> EGGS_SERVICE_DATA = new LinkedHashMap<>(2);

    private static void addEggs(String id, String batchId, int total, int damaged, int week, int day) {
        Eggs newEggs = new Eggs(id, batchId , total, damaged, week, day);
        EGGS_SERVICE_DATA.put(newEggs.getId(), newEggs);
    }

    @Override
    public void getAll(String batchId, final BaseDataSource.DataLoadCallback<Eggs> callback) {
        callback.onEmptyData();
    }


    @Override
    public void getOne(String id, String batchId, BaseDataSource.DataItemCallback<Eggs> callback) {
        // Simulate network by delaying the execution.
        new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A missing id yields null, which is passed to onDataItemLoaded rather
                        // than onDataItemNotAvailable; the Runnable runs on the Looper of the
                        // thread that called getOne, which must have one.
                        callback.onDataItemLoaded(EGGS_SERVICE_DATA.get(id));
                    }
                }, SERVICE_LATENCY_IN_MILLIS);
    }

    @Override
    public void saveData(Eggs data) {
        // saveData and updateData both put by id, so either one inserts a new record or overwrites
        // the existing one.
        EGGS_SERVICE_DATA.put(data.getId(), data);
    }

    @Override
    public void updateData(Eggs data) {
        EGGS_SERVICE_DATA.put(data.getId(), data);
    }

    @Override
    public void deleteAllData(String batchId) {
        // Empties the whole map, not just the given batch.
        EGGS_SERVICE_DATA.clear();
    }

    @Override
    public void deleteDataItem(Eggs data, String batchId) {
        EGGS_SERVICE_DATA.remove(data.getId());
    }

    @Override
    public void refreshData() {

    }

    @Override
    public void observeData(BaseDataSource.DataLoadCallback<Eggs> callback, String... params) {

    }

    @Override
    public void notifyDataChanged() {

    }

    @Override
    public void clearCache() {

    }

    @Override
    public void getTotalEggs(String batchId, OnEggsTotal eggsTotal) {

    }
}
