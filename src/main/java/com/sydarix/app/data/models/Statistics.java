/*
 * Bundles LiveData streams of figures, totals, counts, uniformity lists and per-type entry lists
 * into one holder with public fields; nothing here assigns them, so each is null until a caller
 * sets it.
 */
package com.sydarix.app.data.models;

import androidx.lifecycle.LiveData;

import java.util.List;

public class Statistics {
    public LiveData<Batch> batch;
    public LiveData<Integer> mortality;
    public LiveData<Integer> sold;
    public LiveData<Float> lastFeedsTotal;
    public LiveData<Float> lastWaterTotal;
    public LiveData<Float> totalSales;
    public LiveData<Float> totalFeeds;
    public LiveData<Float> totalWater;
    public LiveData<BatchCount> batchCount;
    public LiveData<EggCount> eggCount;
    public LiveData<Float> eggsPercentage;
    public LiveData<Integer> count;
    public LiveData<Float> avgWeight;
    public LiveData<Float> costPerBird;
    public LiveData<Float> totalExpenditure;
    public LiveData<List<UniformityData>> weightUniformityData;
    public LiveData<List<UniformityData>> eggsUniformityData;

    /**
     * Each list below holds EntryItem values for one record type, kept apart from the summed
     * figures above.
     */
    public LiveData<List<EntryItem>> deaths;
    public LiveData<List<EntryItem>> eggs;
    public LiveData<List<EntryItem>> sales;
    public LiveData<List<EntryItem>> expenses;
    public LiveData<List<EntryItem>> feeding;
    public LiveData<List<EntryItem>> water;
    public LiveData<List<EntryItem>> henDay;
    public LiveData<List<EntryItem>> weight;

}
