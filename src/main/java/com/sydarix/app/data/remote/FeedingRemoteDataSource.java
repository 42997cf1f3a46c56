/*
 * Implements the feeding data source as a singleton over a static in-memory map of Feeding records
 * keyed by id. Writes change the map at once and getOne reads it back after a three-second Handler
 * delay, while getAll reports empty data for any batch without reading the map. batchId arguments
 * never affect which records are read or removed.
 */
package com.sydarix.app.data.remote;

import android.os.Handler;

import com.sydarix.app.data.BaseDataSource;
import com.sydarix.app.data.FeedingDataSource;
import com.sydarix.app.data.models.Feeding;

import java.util.LinkedHashMap;
import java.util.Map;

public class FeedingRemoteDataSource implements FeedingDataSource {

    private static FeedingRemoteDataSource INSTANCE;

    private FeedingRemoteDataSource() {

    }

    public static FeedingRemoteDataSource getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FeedingRemoteDataSource();
        }
        return INSTANCE;
    }

    // Fake data generation
    private static final int SERVICE_LATENCY_IN_MILLIS = 3000;
    /**
     * Static, so every caller shares one insertion-ordered store.
     */
    private static final Map<String, Feeding> FEEDING_SERVICE_DATA = new LinkedHashMap<>(2);

    private static void addFeeding(String id, String batchId, int quantity,  String date ) {
        Feeding newFeeding = new Feeding(id, batchId, quantity, date);
        FEEDING_SERVICE_DATA.put(newFeeding.getId(), newFeeding);
    }

    @Override
    public void getAll(String batchId, final BaseDataSource.DataLoadCallback<Feeding> callback) {
        callback.onEmptyData();
    }

    @Override
    public void saveData(Feeding data) {
        // Identical to updateData: put inserts a new id or overwrites the record already stored
        // under it.
        FEEDING_SERVICE_DATA.put(data.getId(), data);
    }

    @Override
    public void updateData(Feeding data) {
        FEEDING_SERVICE_DATA.put(data.getId(), data);
    }

    @Override
    public void getOne(String id, String batchId, BaseDataSource.DataItemCallback<Feeding> callback) {
        // Simulate network by delaying the execution.
        new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // An unknown id reaches onDataItemLoaded as null; the Runnable runs on the
                        // Looper of the thread that called getOne, which must have one.
                        callback.onDataItemLoaded(FEEDING_SERVICE_DATA.get(id));
                    }
                }, SERVICE_LATENCY_IN_MILLIS);
    }

    @Override
    public void deleteAllData(String batchId) {
        // Removes the records of every batch, not only batchId's.
        FEEDING_SERVICE_DATA.clear();
    }

    @Override
    public void deleteDataItem(Feeding data, String batchId) {
        FEEDING_SERVICE_DATA.remove(data.getId());
    }

    @Override
    public void refreshData() {

    }

    @Override
    public void observeData(BaseDataSource.DataLoadCallback<Feeding> callback, String... params) {

    }

    @Override
    public void notifyDataChanged() {

    }

    @Override
    public void clearCache() {

    }

    /**
     * Does nothing and never calls mortalityRate.
     */
    @Override
    public void getMortalityRate(String batchId, OnMortalityRate mortalityRate) {

    }
}
