/*
 * Implements the sales data source as a singleton over a static in-memory map of Sale records
 * keyed by id. Writes change the map immediately, getOne reads it after a three-second Handler
 * delay, and getAll reports empty data for any farm without consulting the map.
 */
package com.sydarix.app.data.remote;

import android.os.Handler;

import com.sydarix.app.data.BaseDataSource;
import com.sydarix.app.data.SalesDataSource;
import com.sydarix.app.data.models.Sale;

import java.util.LinkedHashMap;
import java.util.Map;

public class SalesRemoteSource implements SalesDataSource {

    private static SalesRemoteSource INSTANCE;

    /**
     * No constructor is declared, so the implicit public one also lets callers build other
     * instances; all of them share the static map.
     */
    public static SalesRemoteSource getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SalesRemoteSource();
        }
        return INSTANCE;
    }

    /**
     * The next getInstance call creates a fresh object, but SALES_SERVICE_DATA is static and keeps
     * its entries.
     */
    public static void destroyInstance(){
        INSTANCE = null;
    }

    // Fake data generation
    private static final int SERVICE_LATENCY_IN_MILLIS = 3000;
    private static final Map<String, Sale> SALES_SERVICE_DATA = new LinkedHashMap<>(2);

    private static void addSale(String id, String batchId, String churchName, float amount, int quantity, String saleDate) {
        Sale newSale = new Sale(id, batchId, churchName, amount, quantity, saleDate);
        SALES_SERVICE_DATA.put(newSale.getId(), newSale);
    }

    @Override
    public void getAll(String farmId, final BaseDataSource.DataLoadCallback<Sale> callback) {
        callback.onEmptyData();
    }

    @Override
    public void saveData(Sale data) {
        // Same put as updateData, so saving an existing id replaces that sale.
        SALES_SERVICE_DATA.put(data.getId(), data);
    }

    @Override
    public void updateData(Sale data) {
        SALES_SERVICE_DATA.put(data.getId(), data);
    }

    @Override
    public void getOne(String id, String farmId,BaseDataSource.DataItemCallback<Sale> callback) {
        // Simulate network by delaying the execution.
        new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // An unknown id is delivered as null; farmId is ignored.
                        callback.onDataItemLoaded(SALES_SERVICE_DATA.get(id));
                    }
                }, SERVICE_LATENCY_IN_MILLIS);
    }

    @Override
    public void deleteAllData(String farmId) {

        // Clears the sales of every farm, not just farmId's.
        SALES_SERVICE_DATA.clear();
    }

    @Override
    public void deleteDataItem(Sale data, String farmId) {
        SALES_SERVICE_DATA.remove(data.getId());
    }

    @Override
    public void refreshData() {

    }

    @Override
    public void observeData(BaseDataSource.DataLoadCallback<Sale> callback, String... params) {

    }

    @Override
    public void notifyDataChanged() {

    }

    @Override
    public void clearCache() {

    }

    @Override
    public void getTotalSales(String farmId, OnTotalSales sales) {

    }
}
